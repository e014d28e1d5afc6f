/* The app in a bubble: the same plugins as MainActivity, with VfShare forcing the mini view. */
package com.dorriria.app;

public class BubbleActivity extends MainActivity {
}
