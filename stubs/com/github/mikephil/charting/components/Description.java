package com.github.mikephil.charting.components;

/**
 * Stand-in for Description of MPAndroidChart (com.github.mikephil.charting), which no registry
 * serves. The app only switches it off; it carries no text here, so nothing is drawn for it.
 */
public class Description extends ComponentBase {
}
