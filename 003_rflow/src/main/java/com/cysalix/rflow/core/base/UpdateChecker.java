/*
 * Fetches update information from a fixed server on a Swing background thread and, when it reports
 * a version that should be offered, shows a non-modal dialog with that version and a clickable
 * download link. updateCheck starts an UpdateCheckWorker: doInBackground runs getTextFromServer
 * off the event thread, and done, back on the event thread, takes the response lines and decides
 * through existsUpdate, or the update.check system property, whether to call showDialog. The first
 * response line is read as "version,url" by getVersion and getURL. Closing the dialog with its
 * checkbox ticked stores that version in Settings under CHECKED_VERSION and saves it, which is the
 * value existsUpdate compares later responses against.
 */
package com.cysalix.rflow.core.base;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.util.Version;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.app.file.FileUIUtility;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public class UpdateChecker {

	private static final Logger LOGGER = Logger.getLogger(UpdateChecker.class.getName());
	private static final String UPDATE_SITE = "https://www.rflow-updates.example/ranalyticflow/update_check"; //$NON-NLS-1$

	/**
	 * Returns at once. A SwingWorker can run only once, so each call builds a new worker.
	 */
	public static void updateCheck() {
		new UpdateCheckWorker().execute();
	}

	private static class UpdateCheckWorker extends SwingWorker<List<String>, Void> {
		@Override
		protected List<String> doInBackground() throws Exception {
			return getTextFromServer();
		}

		@Override
		protected void done() {
			try {
				// done runs only after doInBackground has finished, so get() returns without
				// waiting. An empty list stands for a failed request, a non-200 status or an empty
				// body.
				List<String> ret = get();
				if (ret.isEmpty()) {
					// failed.
					return;
				}
				boolean exec = false;
				// Starting the JVM with -Dupdate.check=true shows the dialog whatever version was
				// stored before.
				if ("true".equals(System.getProperty("update.check"))) {
					exec = true;
				} else {
					exec = existsUpdate(ret, Rflow.settings());
				}

				if (exec) {
					showDialog(Rflow.settings(), ret);
				}
			} catch (InterruptedException | ExecutionException e) {
				LOGGER.log(Level.WARNING, "Exception while checking update.",
						e);
			}
		}
	}

	/**
	 * The dialog is non-modal and owned by the main frame, so setVisible returns at once and the
	 * settings are written later, from windowClosed.
	 */
	private static void showDialog(Settings settings, List<String> ret) {
		final JDialog frame = new JDialog(Rflow.mainFrame(),
				Messages.getString("UpdateChecker.title"), false);
		// DISPOSE_ON_CLOSE makes closing from the title bar fire windowClosed too, so the checkbox
		// is honoured however the dialog is closed.
		frame.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		final String version = getVersion(ret.get(0));
		final UpdateConfirmPanel updateConfirmPanel = new UpdateConfirmPanel(version,
				getURL(ret.get(0)));
		frame.getContentPane().add(updateConfirmPanel);
		updateConfirmPanel.jButton1.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				frame.setVisible(false);
				// dispose is what fires windowClosed below, so the close button also goes through
				// the checkbox handling.
				frame.dispose();
			}
		});
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				// The checkbox is read only when the window closes. If save fails, the error is
				// logged and the new value stays only in the in-memory settings.
				if (updateConfirmPanel.jCheckBox1.isSelected()) {
					settings.putValue(Settings.CHECKED_VERSION, version);
					try {
						settings.save();
					} catch (Exception ex) {
						LOGGER.log(Level.SEVERE, "Failed to save settings file.", ex);
					}
				}
			}
		});

		frame.setIconImage( FileResource.getIcon("img/desktop_16.png").getImage());
		frame.pack();
		frame.setLocationRelativeTo(Rflow.mainFrame());
		updateConfirmPanel.jButton1.requestFocusInWindow();
		frame.setVisible(true);
	}

	/**
	 * For the line "2.1,x" this returns "2.1". The RuntimeException in the signature covers the
	 * index error that getURL raises on a line with no comma.
	 */
	private static String getVersion(String line) throws RuntimeException {
		return line.split(",")[0];
	}

	private static String getURL(String line) throws RuntimeException {
		return line.split(",")[1];
	}

	/**
	 * Collects every line of the response body, but only for HTTP 200. Other statuses leave the
	 * list empty. An unknown host or another IOException during the request returns an empty list.
	 * get.abort in the finally block releases the connection on every path.
	 */
	private static List<String> getTextFromServer() {
		final String url = UPDATE_SITE;
		final java.util.List<String> lines = new ArrayList<String>();
		try (CloseableHttpClient client = HttpClientBuilder.create()
			.setUserAgent(userAgent())
			.build();
		) {
			HttpGet get = new HttpGet(url);
			try (CloseableHttpResponse response = client.execute(get)) {
				if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
					try (BufferedReader br = new BufferedReader(
							new InputStreamReader(response.getEntity().getContent()));) {
						String msg;
						while ((msg = br.readLine()) != null) {
							lines.add(msg);
						}
					}
				}
			} catch ( UnknownHostException ex) {
				LOGGER.log(Level.INFO, "Exception while checking update. Unknown Host.", ex);
				return Collections.emptyList();
			} catch ( IOException ex) {
				LOGGER.log(Level.SEVERE, "Exception while checking update.", ex);
				return Collections.emptyList();
			} finally {
				get.abort();
			}
		} catch ( IOException ex) {
			LOGGER.log(Level.WARNING, "Failed to close HttpClient", ex);	//$NON-NLS-1$
		}
		return lines;
	}

	/**
	 * Builds "<name>/<app version>;Java <vendor>/<java version>;<os name>/<os version>". A missing
	 * property becomes an empty string, for example ";Linux/" when os.version is absent.
	 */
	private static String userAgent() {
		final StringBuilder b;
		b = new StringBuilder();
		b.append("R AnalyticFlow/"); //$NON-NLS-1$
		b.append(RflowVersion.get().toString());
		b.append(";Java "); //$NON-NLS-1$
		b.append(System.getProperty("java.vendor", "")); //$NON-NLS-1$ //$NON-NLS-2$
		b.append("/"); //$NON-NLS-1$
		b.append(System.getProperty("java.version", "")); //$NON-NLS-1$ //$NON-NLS-2$
		b.append(";"); //$NON-NLS-1$
		b.append(System.getProperty("os.name", "")); //$NON-NLS-1$ //$NON-NLS-2$
		b.append("/"); //$NON-NLS-1$
		b.append(System.getProperty("os.version", "")); //$NON-NLS-1$ //$NON-NLS-2$

		return b.toString();
	}

	/**
	 * Compares the version field of the first line with the stored CHECKED_VERSION through
	 * Version.isNewer. Any RuntimeException from the split or from the comparison is logged and
	 * counts as no update, so no dialog appears.
	 */
	private static boolean existsUpdate(List<String> ret, Settings settings) {
		try {
			String vs = ret.get(0);
			String version = vs.split(",")[0];
			return Version.isNewer(settings.getValue(Settings.CHECKED_VERSION), version);
		} catch (RuntimeException ex) {
			LOGGER.log(Level.SEVERE, "Failed to checking version.", ex);
			return false;
		}
	}

	/**
	 * Shows the address as an HTML link with a hand cursor. The address is escaped both in the
	 * attribute and in the visible text, so quotes or angle brackets in it cannot break the
	 * markup.
	 */
	private static class URILabel extends JLabel {
		public URILabel(final String href) {
			super("<html><a href='" + escapeHtml(href) + "'>" + escapeHtml(href) + "</a>");
			setCursor(new Cursor(Cursor.HAND_CURSOR));
			this.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					// The link opens on mouse press rather than on a full click.
					FileUIUtility.browse(Rflow.mainFrame(), href);
				}
			});
		}

		/**
		 * Example: a&b'c becomes a&amp;b&#39;c.
		 */
		private static String escapeHtml(String s) {
			// Copies every other character unchanged. The builder starts at the input length and
			// grows as each entity is added.
			final StringBuilder b = new StringBuilder(s.length());
			for (char c : s.toCharArray()) {
				switch (c) {
				case '&': b.append("&amp;"); break; //$NON-NLS-1$
				case '<': b.append("&lt;"); break; //$NON-NLS-1$
				case '>': b.append("&gt;"); break; //$NON-NLS-1$
				case '"': b.append("&quot;"); break; //$NON-NLS-1$
				case '\'': b.append("&#39;"); break; //$NON-NLS-1$
				default: b.append(c); break;
				}
			}
			return b.toString();
		}
	}

	/**
	 * Stacks a bold heading, the version line, an instruction, the link and a row with the
	 * checkbox and close button. jButton1 and jCheckBox1 are public so showDialog can attach its
	 * listeners and read the checkbox.
	 */
	private static class UpdateConfirmPanel extends javax.swing.JPanel {
		public UpdateConfirmPanel(String version, String url) {
			initComponents(version, url);
		}

		private void initComponents(String version, String url) {

			jLabel1 = new URILabel(url);
			jCheckBox1 = new javax.swing.JCheckBox();
			jButton1 = new javax.swing.JButton();
			jLabel2 = new javax.swing.JLabel();
			jLabel3 = new javax.swing.JLabel();
			jLabel4 = new javax.swing.JLabel();

			setName("Form"); // NOI18N //$NON-NLS-1$

			jLabel1.setName("jLabel1"); // NOI18N //$NON-NLS-1$

			jCheckBox1.setText(Messages.getString("UpdateChecker.not_check")); // NOI18N //$NON-NLS-1$
			jCheckBox1.setName("jCheckBox1"); // NOI18N //$NON-NLS-1$

			jButton1.setText(Messages.getString("Button.close")); // NOI18N //$NON-NLS-1$
			jButton1.setName("jButton1"); // NOI18N //$NON-NLS-1$

			jLabel2.setFont(
					jLabel2.getFont().deriveFont(jLabel2.getFont().getStyle() | java.awt.Font.BOLD, 16));
			jLabel2.setText(Messages.getString("UpdateChecker.update_available")); // NOI18N //$NON-NLS-1$
			jLabel2.setName("jLabel2"); // NOI18N //$NON-NLS-1$

			// The version sits between two localized fragments, for example prefix + "2.1" +
			// suffix.
			jLabel3.setText(Messages.getString("UpdateChecker.version") + version + Messages.getString("UpdateChecker.released")); // NOI18N //$NON-NLS-1$
			jLabel3.setName("jLabel3"); // NOI18N //$NON-NLS-1$

			jLabel4.setText(Messages.getString("UpdateChecker.can_download_from_website_below")); // NOI18N //$NON-NLS-1$
			jLabel4.setName("jLabel4"); // NOI18N //$NON-NLS-1$

			jLabel2.setFont(jLabel2.getFont().deriveFont(jLabel2.getFont().getStyle() | java.awt.Font.BOLD, 16F));

			// Lays the rows out top to bottom inside a 10-pixel margin, with 10- or 5-pixel
			// vertical struts between them.
			setLayout(new javax.swing.BoxLayout(this, javax.swing.BoxLayout.Y_AXIS));
			setBorder(new EmptyBorder(10, 10, 10, 10));

			add(UIUtility.createHorizontalBox(jLabel2, -1));
			add(Box.createVerticalStrut(10));
			add(UIUtility.createHorizontalBox(jLabel3, -1));
			add(Box.createVerticalStrut(5));
			add(UIUtility.createHorizontalBox(jLabel4, -1));
			add(Box.createVerticalStrut(10));
			add(UIUtility.createHorizontalBox(jLabel1, -1));
			add(Box.createVerticalStrut(10));
			add(UIUtility.createHorizontalBox(jCheckBox1, -1, jButton1));
		}
		public javax.swing.JButton jButton1;
		public javax.swing.JCheckBox jCheckBox1;

		private javax.swing.JLabel jLabel1;
		private javax.swing.JLabel jLabel2;
		private javax.swing.JLabel jLabel3;
		private javax.swing.JLabel jLabel4;
	}
}
