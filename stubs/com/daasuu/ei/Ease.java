// Stand-in for the EasingInterpolator library's com.daasuu.ei.Ease (not served by any registry):
// only the curves the app uses.
package com.daasuu.ei;

public enum Ease {
    QUAD_IN_OUT,
    QUAD_OUT
}
