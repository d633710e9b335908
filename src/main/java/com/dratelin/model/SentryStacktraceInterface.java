/*
 * Turns an array of stack trace elements into a list of frames, each copying one element's file
 * name, method name, class name and line number, and skips null entries and a null array.
 */
package com.dratelin.model;

import java.util.ArrayList;
import java.util.List;

public class SentryStacktraceInterface {

	private List<Frame> frames = new ArrayList<SentryStacktraceInterface.Frame>();

	public SentryStacktraceInterface(StackTraceElement[] stack) {
		if (stack != null) {
			for (StackTraceElement stackTrace : stack) {
				// Null entries are dropped, so the frame count can be smaller than the array
				// length.
				if (stackTrace != null) {
					frames.add(new Frame(stackTrace));
				}
			}
		}
	}

    @SuppressWarnings({"WeakerAccess", "unused"})
    public static class Frame {

        private String filename;
		private String function;
		private String module;
		private int lineno;

		public Frame(StackTraceElement stackTrace) {
			filename = stackTrace.getFileName();
			function = stackTrace.getMethodName();
			module = stackTrace.getClassName();
			lineno = stackTrace.getLineNumber();
		}
	}
}
