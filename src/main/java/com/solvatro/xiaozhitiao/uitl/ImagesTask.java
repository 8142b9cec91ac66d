package com.solvatro.xiaozhitiao.uitl;

/**
 * Only the type of a field in CommentActivity that is never given a value; nothing constructs it.
 */
public class ImagesTask {
}
