package com.calbevex.wear;

/**
 * Button glyphs for {@link WearMGSTouchOverlay}: for each icon index, a list of strokes, each a
 * run of x,y points in a 24-unit box. Plain placeholder shapes, one simple shape each.
 */
final class TouchIcons {

    private TouchIcons() {}

    static final float[][][] LINES = {
            // 0 square, idle: a box
            {{6, 6, 18, 6, 18, 18, 6, 18, 6, 6}},
            // 1 circle: a diamond
            {{12, 5, 19, 12, 12, 19, 5, 12, 12, 5}},
            // 2 unused: a dot
            {{11, 12, 13, 12}},
            // 3 triangle: an eye-level bar with a sight
            {{4, 12, 20, 12}, {12, 8, 12, 16}},
            // 4 SELECT: two bars
            {{6, 9, 18, 9}, {6, 15, 18, 15}},
            // 5 L: left chevron
            {{15, 5, 8, 12, 15, 19}},
            // 6 START: right-pointing triangle
            {{8, 5, 18, 12, 8, 19, 8, 5}},
            // 7 MENU: three bars
            {{5, 7, 19, 7}, {5, 12, 19, 12}, {5, 17, 19, 17}},
            // 8 unused: a dash
            {{8, 12, 16, 12}},
            // 9 unused: a slash
            {{8, 16, 16, 8}},
            // 10 R: right chevron
            {{9, 5, 16, 12, 9, 19}},
            // 11 square, armed: a filled-in box with a cross
            {{6, 6, 18, 6, 18, 18, 6, 18, 6, 6}, {6, 6, 18, 18}, {18, 6, 6, 18}},
            // 12 cross, walking: one down arrow
            {{12, 5, 12, 19}, {7, 14, 12, 19, 17, 14}},
            // 13 cross, running: a double down arrow
            {{7, 6, 12, 11, 17, 6}, {7, 13, 12, 18, 17, 13}},
    };
}
