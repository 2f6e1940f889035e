// Stand-in for the ShowCaseView library's Gravity.
package smartdevelop.ir.eram.showcaseviewlib.config;

/** How the guide's texts are aligned: auto (start) or center. */
public enum Gravity {
    auto, center
}
