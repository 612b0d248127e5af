/*
 * Pure helpers for the story library: whether to show the local tutorial, text search, ten-item
 * paging, and whether the tutorial goes first. window clamps the requested page into range and
 * returns a half-open start..end range for slicing.
 */
package xyz.norrerix.storytellerv;

import java.util.Locale;

/** Filtering and page arithmetic for the story library. */
final class StoryLibraryPolicy {
    static final int PAGE_SIZE = 10;

    private StoryLibraryPolicy() {
    }

    /** The local tutorial is shown only when the server stories fit on one ten-item page. */
    static boolean showTutorial(int serverStoryCount) {
        // Negative counts are treated as zero.
        return Math.max(0, serverStoryCount) <= PAGE_SIZE;
    }

    /** Case-insensitively matches a query against any supplied string field. */
    static boolean matches(String query, String... fields) {
        String normalized = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        if (normalized.length() == 0) return true;
        for (String field : fields) {
            if (field != null && field.toLowerCase(Locale.ROOT).contains(normalized)) return true;
        }
        return false;
    }

    /**
     * With 23 items and page 5 requested, there are 3 pages, the page is clamped to 2, start is 20
     * and end is 23. Zero items gives one empty page, 0..0.
     */
    static Window window(int totalItems, int requestedPage) {
        int total = Math.max(0, totalItems);
        int pageCount = Math.max(1, (total + PAGE_SIZE - 1) / PAGE_SIZE);
        int page = Math.max(0, Math.min(requestedPage, pageCount - 1));
        int start = Math.min(total, page * PAGE_SIZE);
        return new Window(page, start, Math.min(total, start + PAGE_SIZE), pageCount);
    }

    /**
     * Puts the tutorial first only while both it and the recommended story are below 100 percent.
     */
    static boolean tutorialFirst(double tutorialCompletionPercent,
                                 double recommendedCompletionPercent) {
        return tutorialCompletionPercent < 100.0 && recommendedCompletionPercent < 100.0;
    }

    /**
     * page is zero-based, and end is exclusive.
     */
    static final class Window {
        final int page;
        final int start;
        final int end;
        final int pageCount;

        Window(int page, int start, int end, int pageCount) {
            this.page = page;
            this.start = start;
            this.end = end;
            this.pageCount = pageCount;
        }
    }
}
