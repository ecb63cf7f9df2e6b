/*
 * Exposes three SVG icons as constants, each loaded once at class initialization through
 * IconManager with a fixed cache key and flags value.
 */
package com.intellij.station.backend.split.icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class StationBackendSplitIcons {
    public static final @NotNull Icon IdeUpdate =
            load("icons/ideUpdate.svg", -1554960346, 0);
    /**
     * Both badge icons pass flags 2, while IdeUpdate passes 0.
     */
    public static final @NotNull Icon UpdateBadge =
            load("icons/updateBadge.svg", -1817219324, 2);
    public static final @NotNull Icon UpdateReadyBadge =
            load("icons/updateReadyBadge.svg", 1987160195, 2);

    /**
     * Uses this class's class loader, so paths resolve against resources visible to it.
     */
    private static @NotNull Icon load(@NotNull String path, int cacheKey, int flags) {
        return IconManager.getInstance().loadRasterizedIcon(path, StationBackendSplitIcons.class.getClassLoader(), cacheKey, flags);
    }
}
