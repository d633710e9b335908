/*
 * Callback for a posted comment, receiving the new comments total as text.
 */
package com.zalralor.useractions;

public interface OnUserActionCommentPost {
    void onCommentPostedSuccessfully(String commentsTotal);
}
