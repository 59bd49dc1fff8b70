package net.rim.ide;

import java.awt.BorderLayout;
import java.awt.Container;
import java.io.IOException;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * The Help window: shows an HTML help page inside the IDE when no outside viewer can open it.
 * Links in the page are followed in the same window.
 */
class HelpContents extends WindowContents implements HyperlinkListener {
  private JEditorPane page;

  HelpContents(Container frame, IDE ide) {
    super(frame, ide);
    page = new JEditorPane();
    page.setEditable(false);
    // Links are followed by this window itself, in hyperlinkUpdate.
    page.addHyperlinkListener(this);
    panel.setLayout(new BorderLayout());
    panel.add(new JScrollPane(page), BorderLayout.CENTER);
  }

  /**
   * A page that cannot be read is reported and the previous one stays.
   */
  void showUrl(String url) {
    try {
      page.setPage(url);
    } catch (IOException x) {
      ide.showErrorWithArg("ErrorFileNotFound", url);
    }
  }

  public void hyperlinkUpdate(HyperlinkEvent e) {
    // Only clicks count, not hover; a link whose URL could not be formed gives null and is
    // ignored.
    if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null) {
      showUrl(e.getURL().toString());
    }
  }
}
