/*
 * Read-only holders for one step. Steps carries the title, how many items sit in a row, and a
 * TileData wrapping the item list. Only Items can change after creation, through setSelected,
 * which records the item the user picked.
 */
package com.seltafen.fitness.modules.profile.onboarding.model;

import java.util.List;

/**
 * A layout-driven onboarding step (grid or flex box) with its selectable items.
 */
public class OnBoardingResponse {

    public static class Steps {
        private String title;
        private int noOfItemInARow;
        private TileData tileData;

        public String getTitle() { return title; }

        public int getNoOfItemInARow() { return noOfItemInARow; }

        public TileData getTileData() { return tileData; }
    }

    public static class TileData {
        private List<Items> items;

        public List<Items> getItems() { return items; }
    }

    public static class Items {
        private String title;
        private boolean selected;

        public String getTitle() { return title; }

        public boolean isSelected() { return selected; }

        public void setSelected(boolean selected) { this.selected = selected; }
    }
}
