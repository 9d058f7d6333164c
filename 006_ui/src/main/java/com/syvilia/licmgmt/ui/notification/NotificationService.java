package com.syvilia.licmgmt.ui.notification;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows notifications as small pop-ups stacked at the bottom right of the display. A pop-up closes when it is
 * clicked, when its link is followed, or by itself after a while.
 */
public final class NotificationService {

	private static final NotificationService INSTANCE = new NotificationService();

	private static final int DISPLAY_TIME_MS = 10000;
	private static final int MESSAGE_WIDTH = 320;
	private static final int MARGIN = 10;

	/**
	 * Closing a pop-up disposes it, and the dispose listener removes it from this list. A
	 * copy-on-write list lets that happen while stopIndication or arrange is iterating over it.
	 */
	final List<Shell> popups = new CopyOnWriteArrayList<>();

	private NotificationService() {
	}

	public static NotificationService getInstance() {
		return INSTANCE;
	}

	/**
	 * Shows a pop-up; may be called from any thread.
	 * 
	 * @param message
	 *            the text; a part in <code>&lt;a&gt;...&lt;/a&gt;</code> is a link that calls linkListener
	 */
	public void addNotification(String title, String message, Image image, Listener linkListener) {
		Display display = Display.getDefault();
		// Widgets may only be made on the UI thread. This returns at once, and the pop-up opens
		// later from the event loop.
		display.asyncExec(() -> open(display, title, message, image, linkListener));
	}

	/**
	 * Closes all pop-ups still open.
	 */
	public static void stopIndication() {
		for (Shell popup : INSTANCE.popups) {
			if (!popup.isDisposed()) {
				// syncExec waits until the pop-up is closed. The check runs again inside because a
				// click or the timer can close the pop-up first.
				popup.getDisplay().syncExec(() -> {
					if (!popup.isDisposed()) {
						popup.close();
					}
				});
			}
		}
	}

	private void open(Display display, String title, String message, Image image, Listener linkListener) {
		Shell popup = new Shell(display, SWT.ON_TOP | SWT.TOOL | SWT.NO_FOCUS);
		popup.setLayout(new GridLayout(2, false));

		Label imageLabel = new Label(popup, SWT.NONE);
		imageLabel.setImage(image);
		// The image spans two rows, beside the title and the message.
		imageLabel.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false, 1, 2));
		Label titleLabel = new Label(popup, SWT.NONE);
		titleLabel.setText(title);
		titleLabel.setFont(JFaceResources.getBannerFont());
		Link messageLink = new Link(popup, SWT.WRAP);
		messageLink.setText(message);
		GridData messageData = new GridData(SWT.FILL, SWT.TOP, true, false);
		// Makes the wrapping link break its lines at 320 pixels instead of growing wider.
		messageData.widthHint = MESSAGE_WIDTH;
		messageLink.setLayoutData(messageData);
		messageLink.addListener(SWT.Selection, event -> {
			popup.close();
			if (linkListener != null) {
				linkListener.handleEvent(event);
			}
		});

		Listener closeOnClick = event -> popup.close();
		popup.addListener(SWT.MouseDown, closeOnClick);
		imageLabel.addListener(SWT.MouseDown, closeOnClick);
		titleLabel.addListener(SWT.MouseDown, closeOnClick);
		// Every way of closing ends in disposal: a click, the link, the timer or stopIndication.
		// So the list and the stack are kept in step here only.
		popup.addListener(SWT.Dispose, event -> {
			popups.remove(popup);
			arrange(display);
		});

		// Added before arrange so the new pop-up gets a place. As the newest, it goes on top of
		// the stack.
		popups.add(popup);
		popup.pack();
		arrange(display);
		popup.setVisible(true);
		// The check is needed because the pop-up may already be closed when the timer fires.
		display.timerExec(DISPLAY_TIME_MS, () -> {
			if (!popup.isDisposed()) {
				popup.close();
			}
		});
	}

	/** Stacks the open pop-ups upwards from the bottom right corner, the oldest at the bottom. */
	private void arrange(Display display) {
		// Only the primary monitor is used.
		Rectangle area = display.getPrimaryMonitor().getClientArea();
		int bottom = area.y + area.height;
		for (Shell popup : popups) {
			if (!popup.isDisposed()) {
				Point size = popup.getSize();
				// For example, with a client area ending at 1040 and pop-ups 100 and 80 high,
				// their tops are at 930 and 840.
				bottom -= size.y + MARGIN;
				popup.setLocation(area.x + area.width - size.x - MARGIN, bottom);
			}
		}
	}
}
