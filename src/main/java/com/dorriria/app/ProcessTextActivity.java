/*
 * Opened from another app's selection toolbar (PROCESS_TEXT): the same plugins as MainActivity,
 * with VfShare forcing the mini view and able to hand an edit back through replaceText().
 */
package com.dorriria.app;

public class ProcessTextActivity extends MainActivity {
}
