/*
 * Writes a console run log as a DocBook 5.0 XML article. startLog creates the file writer and
 * opens the article with a title. Each task becomes a section with a title and an optional comment
 * para, and each node becomes a screen element. Console text arrives through code in typed chunks,
 * which gather in a shared buffer until the type changes or a node, task or image boundary flushes
 * them, so adjacent chunks of one type share an element. startLog must run before the other
 * methods because it creates the writer, and endLog closes the article and the file.
 */
package com.cysalix.rflow.core.app.r.console;

import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.task.NodeTask;
import com.cysalix.rflow.core.util.XMLException;
import com.cysalix.rflow.core.util.XMLWriter;
import com.cysalix.rflow.node.base.TunnelNodeModel;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Locale;

public class DocbookRunLogWriter implements RunLogWriter {
	
	private File						file;
	private String						encoding;
	private XMLWriter					writer;
	private boolean						outputScript;
	/**
	 * Holds the text of the current run of one ElementType; bufType is null whenever the buffer
	 * has just been flushed.
	 */
	private StringBuffer				buf	= new StringBuffer();
	private ElementType					bufType;
	
	public DocbookRunLogWriter(File file, String encoding, boolean outputScript) {
		
		bufType = null;
		
		this.file = file;
		this.encoding = encoding;
		this.outputScript = outputScript;
		
	}
	
	@Override
	public void startLog(TaskCommandPack taskCommandPack) throws IOException {
		
		// The writer is created only here, so every other method depends on startLog having run
		// first.
		writer = new XMLWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), encoding)), false);
		try {
			writer.writeStartDocument(encoding, "1.0");
			writer.writeStartElement("article");
			writer.writeAttribute("xmlns", "http://docbook.org/ns/docbook");
			writer.writeAttribute("version", "5.0");
			// The language comes from the JVM default locale, for example "en".
			writer.writeAttribute("lang", Locale.getDefault().getLanguage());
			
			writer.writeStartElement("title");
			writer.writeCharacters(taskCommandPack.getRootTask().getProperty().getTitle());
			writer.writeEndElement(); // title
		} catch (XMLException ex) {
			
			throw new IOException(ex);
			
		}
		
	}
	
	@Override
	public void endLog() throws IOException {
		
		try {
			// The finally block closes the writer even if closing the elements fails; the outer
			// catch wraps an XMLException thrown by close itself.
			try {
				writer.writeEndElement(); // article
				writer.writeEndDocument();
			} catch (XMLException ex) {
				
				throw new IOException(ex);
				
			} finally {
				writer.close();
			}
		} catch (XMLException ex2) {
			
			throw new IOException(ex2);
			
		}
		
	}
	
	@Override
	public void startTask(NodeTask task) throws IOException {
		
		try {
			writer.writeStartElement("section");
			writer.writeStartElement("title");
			writer.writeCharacters(task.getProperty().getTitle());
			writer.writeEndElement(); // title
			String comment = task.getProperty().getComment();
			if (comment != null && comment.length() > 0) {
				
				writer.writeStartElement("para");
				writer.writeAttribute("role", "task_comment");
				writer.writeCharacters(comment);
				writer.writeEndElement();
				
			}
		} catch (XMLException ex) {
			
			throw new IOException(ex);
			
		}
		
	}
	
	@Override
	public void endTask(NodeTask task) throws IOException {
		
		try {
			// A buffered prompt is kept rather than flushed here, so it is written later, when the
			// next chunk of another type or a later flush arrives.
			if (bufType != ElementType.PROMPT) {
				flushBuffer();
			}
			writer.writeEndElement(); // section
		} catch (XMLException e1) {
			
			throw new IOException(e1);
			
		}
		
	}
	
	@Override
	public void startNode(FlowNode node) throws IOException {
		
		try {
			if (node != null) {
				
				FlowNode parent = node.getParentNode();
				if (parent != null) {
					
					if (parent.getModel().isOpenSubflow()) {
						
						// Only the first predecessor is checked, so the node must have one; a node
						// fed by the subflow's input tunnel first writes its parent's comment.
						FlowNode inputNode = (FlowNode) node.getPredecessors().iterator().next();
						if (inputNode.getModel() == TunnelNodeModel.inModel) {
							writeNodeComment(parent);
						}
						
					}
				}
			}
			
			if (node != null) {
				
				if (node.getComment().getText().length() > 0) {
					
					writeNodeComment(node);
					
				}
				
			}
			
			// The screen is opened even for a null node, so endNode's writeEndElement always has a
			// matching element.
			writer.writeStartElement("screen");
			
		} catch (XMLException e) {
			
			throw new IOException(e);
			
		}
		
	}
	
	private void writeNodeComment(FlowNode moduleNode) throws XMLException {
		
		writer.writeStartElement("para");
		writer.writeAttribute("role", "node_comment");
		writer.writeCharacters(moduleNode.getComment().getText());
		writer.writeEndElement();
		
	}
	
	@Override
	public void endNode(FlowNode node) throws IOException {
		
		try {
			if (bufType != ElementType.PROMPT) {
				flushBuffer();
			}
			
			writer.writeEndElement(); // screen
			
		} catch (XMLException e) {
			
			throw new IOException(e);
			
		}
		
	}
	
	@Override
	public void image(String fileName) throws IOException {
		
		try {
			flushBuffer();
			// The image para cannot sit inside a screen, so an open screen is closed here and
			// reopened afterwards to keep endNode's closing tag balanced.
			boolean inPara = writer.isCurrentElement("screen");
			if (inPara) {
				writer.writeEndElement(); // screen
			}
			
			writer.writeStartElement("para");
			writer.writeStartElement("mediaobject");
			writer.writeStartElement("imageobject");
			writer.writeEmptyElement("imagedata");
			writer.writeAttribute("fileref", fileName);
			writer.writeEndElement(); // imageobject
			writer.writeEndElement(); // mediaobject
			writer.writeEndElement(); // para
			if (inPara) {
				writer.writeStartElement("screen");
			}
			
		} catch (XMLException e) {
			
			throw new IOException(e);
			
		}
		
	}
	
	@Override
	public void code(String str, ElementType type) throws IOException {
		
		try {
			
			// With outputScript off, input chunks are dropped entirely and do not break the
			// current run.
			if (!outputScript) {
				if (type.isInput()) {
					return;
				}
			}
			
			// For example, PROMPT "> " followed by INPUT "x" flushes "> " as a prompt phrase
			// before "x" is buffered.
			if (bufType != null && bufType != type) {
				flushBuffer();
			}
			
			buf.append(str);
			bufType = type;
			
		} catch (XMLException e) {
			
			throw new IOException(e);
			
		}
		
	}
	
	private void flushBuffer() throws XMLException {
		
		if (buf.length() == 0) {
			return;
		}
		
		String text = buf.toString();
		
		// Inside a screen, OUTPUT and ERROR become para elements and the other roles become phrase
		// elements; WHITESPACE, NULL and INPUT get no role and are written as bare text.
		if (writer.isCurrentElement("screen")) {
			
			String role = null;
			String element = "phrase";
			switch (bufType) {
			case INFO:
				role = "info";
				break;
			case OUTPUT:
				role = "output";
				element = "para";
				break;
			case ERROR:
				role = "error";
				element = "para";
				break;
			case WHITESPACE:
				break;
			case SEPARATOR:
				role = "separator";
				break;
			case OPERATOR:
				role = "operator";
				break;
			case NULL:
				break;
			case PROMPT:
				role = "prompt";
				break;
			case COMMENT_EOL:
				role = "comment";
				break;
			
			case RESERVED_WORD:
				role = "reserved_word";
				break;
			case FUNCTION:
				role = "function";
				break;
			case LITERAL_BOOLEAN:
				role = "literal_other";
				break;
			case LITERAL_NUMBER_DECIMAL_INT:
				role = "literal_number";
				break;
			case LITERAL_CHAR:
				role = "literal_char";
				break;
			case IDENTIFIER:
				role = "identifier";
				break;
			case ERROR_IDENTIFIER:
				role = "syntax_error";
				break;
			case INPUT:
				break;
			
			}
			if (role != null) {
				writer.writeStartElement(element);
				writer.writeAttribute("role", role);
			}
			writer.writeCharacters(text);
			if (role != null) {
				writer.writeEndElement();
			}
			
		} else {
			
			// Outside a screen, for example a prompt carried past endNode and flushed at endTask,
			// the text is given a screen of its own without a role.
			writer.writeStartElement("screen");
			writer.writeCharacters(text);
			writer.writeEndElement(); // screen
			
		}
		// Clearing both fields starts a new run, so the next code call is not compared with the
		// flushed type.
		buf.setLength(0);
		bufType = null;
		
	}
	
}
