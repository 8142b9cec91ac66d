/*
 * Mutable holder for four int measurements and one float descent, all zero until their setters
 * change them; it computes nothing itself.
 */
package com.solvatro.xiaozhitiao.entity;

public class NoteTextSizeInfo {

    private int fmascent;
    private int fmdescent;
    private int fmtop;
    private int fmbottom;

    /**
     * The only float field, so it keeps fractions that the int fields would drop, e.g. 3.75 stays
     * 3.75.
     */
    private float descent;

    public NoteTextSizeInfo() {
        fmascent = 0;
        fmdescent = 0;
        fmtop = 0;
        fmbottom = 0;

        descent = 0.0f;
    }

    public int getFmascent() {
        return fmascent;
    }

    public void setFmascent(int fmascent) {
        this.fmascent = fmascent;
    }

    public int getFmdescent() {
        return fmdescent;
    }

    public void setFmdescent(int fmdescent) {
        this.fmdescent = fmdescent;
    }

    public int getFmtop() {
        return fmtop;
    }

    public void setFmtop(int fmtop) {
        this.fmtop = fmtop;
    }

    public int getFmbottom() {
        return fmbottom;
    }

    public void setFmbottom(int fmbottom) {
        this.fmbottom = fmbottom;
    }

    public float getDescent() {
        return descent;
    }

    public void setDescent(float descent) {
        this.descent = descent;
    }

}
