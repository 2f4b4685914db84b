/*
 * Chooses the widget layout from its size and state: whether the large card fits, whether the open
 * queue fills the widget, and how tall the queue panel is.
 */
package com.quadanex.covery;

final class WidgetSize {
    final boolean card;
    final boolean expanded;
    final int panel;

    WidgetSize(int width, int height, boolean pinned, boolean running) {
        int queueHeight = Math.max(48, height - 56);
        expanded = running && pinned;
        // Example: width 300 and height 400 give a queue height of 344, so the card fits and panel
        // is (int)(344/3.6) = 95.
        card = running && !expanded && width >= 242 && queueHeight >= 242;
        // Height left for the queue list: all of it when expanded, a share of it otherwise
        panel = expanded ? queueHeight
                : !running ? 0
                : card ? (queueHeight >= 338 ? (int) (queueHeight / 3.6f) : 0)
                : queueHeight >= 188 ? queueHeight / 2 : 0;
    }
}
