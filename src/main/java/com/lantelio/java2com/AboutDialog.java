/*
 * Builds a modal About box centred on its owner frame: five labels stacked in one column above a
 * right-aligned OK button, which disposes the dialog.
 */
package com.lantelio.java2com;

import com.lantelio.jintegra.Version;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/** MainDialog's About dialog: the product and tool names, the version and the copyright lines, and OK.
 */
class AboutDialog extends JDialog implements ActionListener {

  JButton okButton = new JButton(Messages.OK);

  AboutDialog(JFrame owner) {
    // The true makes the dialog modal, so setVisible(true) blocks its caller until OK is pressed
    // or the window is closed.
    super(owner, Messages.ABOUT_DIALOG_TITLE, true);
    // Zero rows with one column lets the grid grow one equal-height row per label added.
    JPanel texts = new JPanel(new GridLayout(0, 1));
    texts.setBorder(new EmptyBorder(10, 10, 10, 10));
    texts.add(new JLabel(Messages.ABOUT_PRODUCT_NAME));
    texts.add(new JLabel(Messages.ABOUT_TOOL_NAME));
    // The version from Version is put into the PRODUCT_VERSION text through Messages.translate.
    texts.add(new JLabel(Messages.translate(Messages.PRODUCT_VERSION, Version.getVersion())));
    texts.add(new JLabel(Messages.ABOUT_COPYRIGHT_1));
    texts.add(new JLabel(Messages.ABOUT_COPYRIGHT_2));
    getContentPane().add(texts, BorderLayout.CENTER);

    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(okButton);
    okButton.addActionListener(this);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    setSize(320, 200);
    // This runs after setSize, because the centring over the owner uses the dialog's current size.
    setLocationRelativeTo(owner);
  }

  public void actionPerformed(ActionEvent event) {
    // okButton is the only source this listener is registered on, so every action here means OK.
    dispose();
  }
}
