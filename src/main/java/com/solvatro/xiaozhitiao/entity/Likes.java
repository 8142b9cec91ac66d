/*
 * Wraps the Like enum, which ties None, Liked and Disliked to the fixed codes 0, 1 and 2.
 */
package com.solvatro.xiaozhitiao.entity;

public class Likes {
    public enum Like {
        None(0), Liked(1), Disliked(2);

        public final int value;

        private Like(int value) {
            this.value = value;
        }

        /**
         * Scans all constants in turn; an unknown code such as 3 returns null rather than
         * throwing.
         */
        public static Like fromValue(int value) {
            for (Like style : Like.values()) {
                if (style.value == value) {
                    return style;
                }
            }
            return null;
        }
    }
}
