/*
 * Inherits all URI handling from CustomURIHandlerActivity unchanged, as a separate activity class.
 */
package com.weldero.mobile.android.activities;

public class CustomURIHandlerActivity3 extends CustomURIHandlerActivity {
}
