/*
 * Label suffix kinds for Level; 無 adds no suffix.
 */
package com.fc2.web.kyomoniex.quake;

enum Strength {
    無,
    弱,
    強;

}
