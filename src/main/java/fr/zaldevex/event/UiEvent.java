/*
 * Describes a UI request by one int type code fixed at construction, matching one of four
 * constants. Optional extras are set afterwards through setters: an error toast message, a
 * progress cancelable flag and a dialog message text id. Any extra left unset keeps its default of
 * null, false or zero, and nothing here ties an extra to a particular type.
 */
package fr.zaldevex.event;

/**
 * UI displays:
 * - dialogs
 * - progress indicators
 * - toasts
 */
public class UiEvent {
	
	//TYPES
	public static final int DISPLAY_TOAST = 1274;
	public static final int SHOW_PROGRESS = 2791;
	public static final int HIDE_PROGRESS = 3560;
	public static final int DISPLAY_DIALOG = 4982;
	
	protected String errorToastMessage;
	private boolean progressCancelable;
	private int dlgMessageTextId;
	
	protected int type;

	public UiEvent(int type) {
		this.type = type;
	}
	
	public int getType() {
		return type;
	}
	
	public String getErrorToastMessage() {
		return errorToastMessage;
	}
	
	public void setErrorToastMessage(String errorToastMessage) {
		this.errorToastMessage = errorToastMessage;
	}

	public boolean isProgressCancelable() {
		return progressCancelable;
	}

	public void setProgressCancelable(boolean progressCancelable) {
		this.progressCancelable = progressCancelable;
	}

	public int getDlgMessageTextId() {
		return dlgMessageTextId;
	}

	public void setDlgMessageTextId(int dlgMessageTextId) {
		this.dlgMessageTextId = dlgMessageTextId;
	}
}
