/*
 * Integer codes for history, suspend, exit, app-call and key events, plus two key codes.
 */
package com.garvivia.openface;

public interface PortEvent {
	int JEVENT_HISTORY_IN = 1;
	int JEVENT_HISTORY_OUT = 2;
	int JEVENT_SUSPEND = 3;
	int JEVENT_EXIT = 4;
	int JEVENT_APP_CALL = 5;
	int JEVENT_KEY_DOWN = 6;
	int JEVENT_KEY_UP = 7;
	
	int MKEY_BACK = 0x1013;
	int MKEY_MENU = 0x103F;
}
