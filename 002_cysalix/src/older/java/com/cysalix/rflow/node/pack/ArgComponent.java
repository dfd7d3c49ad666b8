package com.cysalix.rflow.node.pack;

import com.cysalix.rflow.FileResource;
import com.cysalix.rflow.exception.InvalidOptionException;

import java.awt.Dimension;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The base abstract class of components for argument options.
 */
public abstract class ArgComponent extends JPanel {
  /** parameter name */
  private String param;
  /**
   * <tt>true</tt> if returned value of {@link #getValue()} is an operative character of the R language.
   */
  private boolean isOperative;
  /** The icon of incorrect user's input */
  private static final Icon icon = FileResource.ERROR;
  /** Display the non-operative character as an icon */
  private JLabel operativeLabel;
  
  /**
   * The list of child components.
   */
  private Vector<ArgComponent> list;
  
  /**
   * Constructs the instance.
   * @param param the parameter name
   */
  public ArgComponent(String param) {
    // The child list is left null until the first child is added, so hasChild() must check for
    // null before size.
    this.param = param;
  }

  /**
   * Returns the parameter name of this component.
   * @return the parameter name
   */
  public String getParameter() {
    return param;
  }
  
  /**
   * Returns <tt>true</tt> if this component has a child component. 
   * @return <tt>true</tt> if this component has a child component;
   *         <tt>false</tt> otherwise 
   */
  public boolean hasChild() {
    return (list != null && list.size() > 0) ? true : false;
  }
  
  /**
   * returns an iterator of child components. 
   * @return An iterator of child components.<br>
   *         If no child component added, then <tt>null</tt> is returned.
   */
  public Iterator<ArgComponent> children() {
    // Callers get null rather than an empty iterator when there are no children, so they must call
    // hasChild() or test for null first.
    if (!hasChild()) return null;
    
    return list.iterator();
  }
  
  /**
   * adds an instance of {@link ArgComponent} as a child.
   * @param ac an instance of {@link ArgComponent}
   */
  public void addArgumentComponent(ArgComponent ac) {
    // Children keep the order they were added in, and the same component may be added more than
    // once.
    if (list == null) list = new Vector<ArgComponent>(2);
    list.add(ac);
  }

  /**
   * Returns the argument setting value; i.e. one of inputted value, selected value, etc.
   * @return the value of arguments setting on this component
   * @throws InvalidOptionException
   */
  public abstract String getValue() throws InvalidOptionException;

  /**
   * sets the value to this component.
   * @param value the valu to set
   */
  public void setValue(String value) {
    // An empty string is always accepted as operative and then still passed to
    // setValueToComponent; any other value goes through isValidValue first. A null value throws
    // NullPointerException here.
    setOperative((value.equals(""))? true : isValidValue(value));
    
    // When the value is rejected, the component keeps its previous contents and only the error
    // icon changes.
    if (isOperative()) {
      setValueToComponent(value);
    }
  }

  /**
   * sets the value to this component for component control.<br>
   * <tt>value</tt> must have an operative value in the <i>R</i> language, because
   * the method will be called only when {@link #isValidValue(String)} returns <tt>true</tt> for <tt>value</tt>.
   * @param value the value to set
   */
  public abstract void setValueToComponent(String value);

  /**
   * Returns <tt>true</tt> if <tt>value</tt> is valid; <tt>false</tt> otherwise.<br>
   * This method is called to validate the <tt>value</tt> before {@link #setValueToComponent(String)}.<br>
   * <br>
   * <tt>value</tt> must be an argument of {@link #setValue(String)}
   * and <tt>true</tt> will be returned on default of this method.
   * 
   * @param value the value to validate
   * @return <tt>true</tt> if <tt>value</tt> is valid; <tt>false</tt> otherwise
   */
  protected boolean isValidValue(String value) {
    return true;
  }

  /**
   * Returns <tt>true</tt> if the current value for this component is valid and operative 
   * in the <i>R</i> language.
   * 
   * @return <tt>true</tt> if the current value for this component is valid; 
   *         <tt>false</tt> otherwise.
   */
  public boolean isOperative() {
    return isOperative;
  }
  
  /**
   * Changing the flag also swaps the icon on the shared label, so the label is created here if it
   * does not exist yet.
   */
  public void setOperative(boolean isOperative) {
    this.isOperative = isOperative;
    getOperativeLabel().setIcon(isOperative ? null : icon);
  }
  
  /**
   * Returns a {@link JLabel} that can be used to display the operative state.
   * @return a <tt>JLabel</tt> instance displaying the operative state.
   */
  public JLabel getOperativeLabel() {
    // The label is created lazily and reused, so getComponentPanel and setOperative always refer
    // to the same instance.
    if (operativeLabel == null) {
      operativeLabel = new JLabel();
      operativeLabel.setToolTipText("ＧＵＩで表現できない値が設定されています。");
      // The fixed 16x16 size keeps the space for the icon constant, so the layout does not shift
      // when the icon appears or disappears.
      operativeLabel.setPreferredSize(new Dimension(16,16));
      operativeLabel.setMaximumSize(new Dimension(16,16));
    }
    return operativeLabel;
  }

  /**
   * Returns a {@link JPanel} wrapping this component with the operative label 
   * by {@link #getOperativeLabel()}.
   * 
   * @return a <tt>JPanel</tt> of wrapping this component.
   */
  public JPanel getComponentPanel() {
    // Each call builds a new wrapper panel. Adding this component to it removes the component from
    // any earlier parent, so only the most recent panel shows it.
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
    
    panel.add(getOperativeLabel());
    panel.add(this);
    
    return panel;
  }
  
  /**
   * Returns an instance of the {@link ArgComponent} which doesn' require any parameter value.
   * The value {@link #getValue()} will return <tt>null</tt> always.
   * 
   * @return a dummy {@link ArgComponent}
   */
  public static ArgComponent createNoParamArgumentComponent() {
    // The parameter name is null, so callers that read getParameter() on this dummy must allow for
    // null.
    return new ArgComponent(null) {
      public String getValue() throws InvalidOptionException {
        return null;
      }

      public void setValueToComponent(String value) {
        // does nothing
      }
    };
  }
}
