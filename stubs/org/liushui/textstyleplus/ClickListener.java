// Replacement for the textstyleplus library (not served): told which styled segment was tapped.
package org.liushui.textstyleplus;

public interface ClickListener {
    void click(String text);
}
