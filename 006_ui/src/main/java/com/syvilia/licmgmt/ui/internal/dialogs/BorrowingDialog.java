package com.syvilia.licmgmt.ui.internal.dialogs;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

/**
 * This dialog provides the user an assisted way to define the period of time
 * of the borrowed floating license. 
 * After setting the length of the borrowing time, the user has to accept it.
 * After that, the dialog will be closed and the selected time length
 * can be accessed by using the `getSelectedBorrowHours()` method.
 */
public class BorrowingDialog extends MessageDialog {

	// The dialog consists of the two label 'OK' and 'Cancel'.
	private static final String[] MSG_DIALOG_BUTTON_LABELS = new String[] { "OK", "Cancel" };

	// Minimal borrowing time of hours
	private final int minBorrowHours = 1;

	// Maximal amount of hours which can be borrowed.
	private int maxBorrowHours = 1;

	// A UI element used for displaying status- and error-messages to the user.
	private Label statusLabel;

	// The parent container used for displaying the other UI elements.
	private Composite container;

	// Selected hours by the user.
	private int selectedBorrowHours;

	/**
	 * Constructor of the BorrowingDialog.
	 * 
	 * @param parentShell
	 * @param maxBorrowHours
	 *            maximal amount of hours which can be borrowed
	 */
	public BorrowingDialog(Shell parentShell, int maxBorrowHours) {
		// The message stays empty here because createDialogMessage() reads maxBorrowHours, which
		// is only assigned after super() returns.
		super(parentShell, "Borrow Floating License", null, "", MessageDialog.QUESTION_WITH_CANCEL, MSG_DIALOG_BUTTON_LABELS, 0);
		this.maxBorrowHours = maxBorrowHours;
		this.message = createDialogMessage();
	}

	/**
	 * Creates the first message at top of the dialog.
	 * 
	 * @return message
	 */
	private String createDialogMessage() {
		String msg = "Please select the number of hours you want to borrow this license.\n";

		// Examples: 50 gives "50 hours (= 2 days 2 hours)", 48 gives "48 hours (= 2 days)", and 5
		// gives "5 hours.".
		if (maxBorrowHours >= 24) {
			int maxBorrowDays = maxBorrowHours / 24;

			String dayString = (maxBorrowDays == 1) ? "day" : "days";
			int restHours = maxBorrowHours % 24;

			// Does the max. borrowing time contain a rest of hours?
			if (restHours != 0) {
				String hourString = (restHours == 1) ? "hour" : "hours";
				msg += "The maximal borrowing time is " + maxBorrowHours + " hours (= " + maxBorrowDays + " " + dayString + " " + restHours + " " + hourString + ").";
			}

			// Or only composed on full days?
			else {
				msg += "The maximal borrowing time is " + maxBorrowHours + " hours (= " + maxBorrowDays + " " + dayString + ").";
			}
		}
		// Maximal borrowing time is less than a day.
		else {
			msg += "The maximal borrowing time is " + maxBorrowHours + " hours.";
		}

		return msg;
	}

	@Override
	protected Control createMessageArea(Composite parent) {
		// create message
		final Composite messageContainer = (Composite) super.createMessageArea(parent);

		// some space
		new Label(messageContainer, SWT.NONE);

		// create two rows with labels and inputs for hours and date
		container = new Composite(messageContainer, SWT.NONE);
		final GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		container.setLayout(layout);
		GridData containerGridData = new GridData(SWT.FILL, SWT.BEGINNING, true, true);
		container.setLayoutData(containerGridData);

		// Label 1: 'Hours....'
		Label hourSpinnerLabel = new Label(container, SWT.NONE);
		hourSpinnerLabel.setText("Hours:");

		// Spinner where the user can select a number of hours
		// by adjusting them to the +/- text boxes.
		final Spinner hourSpinner = new Spinner(container, SWT.NONE);
		hourSpinner.setIncrement(1);
		hourSpinner.setMinimum(minBorrowHours);
		// The maximum is set before the selection so that setSelection is not clamped to the
		// spinner's previous maximum.
		hourSpinner.setMaximum(maxBorrowHours);
		hourSpinner.setSelection(maxBorrowHours);
		hourSpinner.setLayoutData(new GridData(70, SWT.DEFAULT));
		// Seeds the result, so getSelectedBorrowHours() returns the maximum if the user never
		// changes the spinner.
		selectedBorrowHours = hourSpinner.getSelection();

		// Label 2: 'End date...'
		Label datePickerLabel = new Label(container, SWT.NONE);
		datePickerLabel.setText("End date:");

		// Input for the selection / input of a date on the same/last day of the possible borrowed time
		final DateTime datePicker = new DateTime(container, SWT.BORDER | SWT.DATE | SWT.DROP_DOWN);
		// Only whole days count: with 50 hours the picker starts two days from today.
		Calendar maxBorrowDate = getMaxBorrowDate();
		int year = maxBorrowDate.get(Calendar.YEAR);
		int month = maxBorrowDate.get(Calendar.MONTH);
		int day = maxBorrowDate.get(Calendar.DAY_OF_MONTH);
		datePicker.setDate(year, month, day);

		// Label for messages/errors etc.
		statusLabel = new Label(container, SWT.NONE);
		final GridData gridData = new GridData();
		gridData.horizontalSpan = 2;
		statusLabel.setLayoutData(gridData);
		// Reads selectedBorrowHours, so this must run after it is seeded above.
		statusLabel.setText(getStatusMsg());

		// Add listeners
		hourSpinner.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent selectionEvent) {
				// Set the number of selected hours
				selectedBorrowHours = hourSpinner.getSelection();
			}
		});

		// Fires on typed text. Non-numeric text maps to -1 and fails the range check, and then
		// selectedBorrowHours keeps its last valid value while OK is disabled.
		hourSpinner.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent modifyEvent) {
				int newValue = -1;
				try {
					newValue = Integer.parseInt(hourSpinner.getText());
				} catch (NumberFormatException e) {
					// Keep -1 as invalid value
				}

				if (isValidInput(newValue)) {
					selectedBorrowHours = newValue;
					displayStatusMsg();
					updateDatePicker();
				} else {
					displayErrorMsg(getErrorMsgHour());
				}
			}

			private boolean isValidInput(int newValue) {
				if (newValue < minBorrowHours || newValue > BorrowingDialog.this.maxBorrowHours) {
					return false;
				}

				return true;
			}

			private void updateDatePicker() {
				Calendar cal = Calendar.getInstance();
				// The date shown is now plus the hours, so at 22:00 a 3-hour borrow shows
				// tomorrow's date.
				cal.add(Calendar.HOUR_OF_DAY, selectedBorrowHours);
				datePicker.setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			}
		});

		datePicker.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent selectionEvent) {
				// Check if the input is valid and display error message if not.
				Calendar selected = getSelectedDate(datePicker);
				if (isValidInput(selected)) {
					displayStatusMsg();
					updateHours();
				} else {
					displayErrorMsg(getErrorMsgDate());
				}
			}

			private boolean isValidInput(Calendar selected) {
				// Create a calendar instance with maximal borrowing time of the current day and add the rest of the
				// borrowing time as
				// hours (so that day selection depending on actual time can be displayed)
				Calendar upperBound = Calendar.getInstance();
				// Example: with 50 hours the bound is now plus 3 days, and before() is strict, so
				// the last accepted date is two days ahead.
				upperBound.add(Calendar.DAY_OF_MONTH, (maxBorrowHours / 24) + 1); // +1 because borrowDay is never
																					// reached

				// Is the selection within the acceptable time(stamp)?
				if (selected.after(getCurrentDate()) && selected.before(upperBound)) {
					return true;
				} else {
					return false;
				}
			}

			private void updateHours() {
				long now = Calendar.getInstance().getTimeInMillis();
				Calendar cal = getSelectedDate(datePicker);
				long selected = cal.getTimeInMillis();
				// The selected date keeps the current time of day and is taken after now, so the
				// division yields whole days; two days ahead gives 48 hours.
				long diffDays = (selected - now) / (1000 * 60 * 60 * 24); // Milli-seconds to days conversation
				// setSelection clamps to the spinner's minimum and maximum.
				hourSpinner.setSelection(Integer.parseInt(String.valueOf(diffDays)) * 24);
			}

			protected Calendar getSelectedDate(DateTime datePicker) {
				Calendar cal = Calendar.getInstance();
				cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDay());
				return cal;
			}
		});

		return parent;
	}

	/**
	 * Holds the last valid value, not necessarily what the spinner currently shows.
	 */
	public int getSelectedBorrowHours() {
		return selectedBorrowHours;
	}

	private Calendar getCurrentDate() {
		return Calendar.getInstance();
	}

	private Calendar getMaxBorrowDate() {
		Calendar cal = Calendar.getInstance();
		// Leftover hours are ignored: 50 hours gives two days.
		cal.add(Calendar.DAY_OF_MONTH, maxBorrowHours / 24);
		return cal;
	}

	private String getErrorMsgHour() {
		// The literal 1 must match minBorrowHours.
		return "Please insert a number between 1 and " + maxBorrowHours + ".";
	}

	private String getErrorMsgDate() {
		String nowAsString = SimpleDateFormat.getInstance().format(getCurrentDate().getTime());
		String maxAsString = SimpleDateFormat.getInstance().format(getMaxBorrowDate().getTime());
		return "Please insert a date between " + nowAsString + " and " + maxAsString + ".";
	}

	// Set the error message to the dialog and deactivate the accept button.
	private void displayErrorMsg(String message) {
		statusLabel.setText(message);
		statusLabel.pack(true);
		container.pack();
		// Buttons exist only once the dialog is open; the listeners calling this fire only after
		// that.
		getButton(IDialogConstants.OK_ID).setEnabled(false);
		statusLabel.setForeground(container.getDisplay().getSystemColor(SWT.COLOR_RED));
	}

	// Set a status message to the dialog and activate the accept button.
	private void displayStatusMsg() {
		statusLabel.setText(getStatusMsg());
		statusLabel.pack(true);
		container.pack();
		getButton(IDialogConstants.OK_ID).setEnabled(true);
		statusLabel.setForeground(container.getDisplay().getSystemColor(SWT.COLOR_BLACK));
	}

	private String getStatusMsg() {
		// Computed at call time, so the expiry is always relative to the current moment.
		Calendar borrowExpireDate = Calendar.getInstance();
		borrowExpireDate.add(Calendar.HOUR_OF_DAY, selectedBorrowHours);
		String borrowExpireDateAsString = SimpleDateFormat.getInstance().format(borrowExpireDate.getTime());

		return "License will be borrowed until " + borrowExpireDateAsString;
	}

}
