/*
 * Shows Swing JOptionPane dialogs, each parented to a fresh frame from getFrame that the method
 * disposes once the dialog returns. Info and error always report OK, and confirm maps the yes/no
 * answer onto MessageResult.
 */
package com.renmetia.cryptotoken.ui.message.impl;

import com.renmetia.cryptotoken.ui.message.MessageController;
import com.renmetia.cryptotoken.ui.message.MessageResult;
import com.renmetia.utils.OSUtils;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class MessageSwingController implements MessageController {

	/**
	 * Builds a visible 80x80 undecorated, always-on-top frame for a dialog to attach to. It is
	 * made fully transparent unless OSUtils.isLinux() returns true.
	 */
	public JFrame getFrame() {
		JFrame f = new JFrame();
		f.setAlwaysOnTop(true);
		f.setUndecorated(true);

		if (!OSUtils.isLinux()) {
			f.setOpacity(0f);
		}

		f.setLocationRelativeTo(null);
		f.setSize(80, 80);

		f.setFocusable(true);
		f.requestFocus();
		f.setVisible(true);
		return f;
	}

	@Override
	public MessageResult showInfoMessage(Object message, String title) {
		JFrame f = getFrame();
		JOptionPane.showMessageDialog(f, message, title, JOptionPane.INFORMATION_MESSAGE);
		f.dispose();
		return MessageResult.OK;
	}

	@Override
	public MessageResult showErrorMessage(Object message, String title) {
		JFrame f = getFrame();
		JOptionPane.showMessageDialog(f, message, title, JOptionPane.ERROR_MESSAGE);
		f.dispose();

		return MessageResult.OK;
	}

	@Override
	public MessageResult showConfirmMessage(Object header, String title) {
		JFrame f = getFrame();

		int res = JOptionPane.showConfirmDialog(f, header.toString(), title, JOptionPane.YES_NO_OPTION);
		f.dispose();
		// Closing the dialog without choosing returns CLOSED_OPTION, which matches no case, so the
		// result stays CANCEL.
		MessageResult result = MessageResult.CANCEL;
		switch (res) {
		case JOptionPane.YES_OPTION:
			result = MessageResult.YES;
			break;
		case JOptionPane.NO_OPTION:
			result = MessageResult.NO;
			break;
		case JOptionPane.CANCEL_OPTION:
			result = MessageResult.CANCEL;
			break;
		}
		return result;
	}

}
