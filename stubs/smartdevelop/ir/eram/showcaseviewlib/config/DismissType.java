// Stand-in for the ShowCaseView library's DismissType.
package smartdevelop.ir.eram.showcaseviewlib.config;

/**
 * Which tap closes the guide: outside its message box, anywhere, on the target view, or on the
 * message box itself.
 */
public enum DismissType {
    outside, anywhere, targetView, selfView
}
