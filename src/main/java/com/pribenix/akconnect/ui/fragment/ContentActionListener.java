package com.pribenix.akconnect.ui.fragment;

/**
 * Action callbacks, split into whole-list actions and per-item actions that take the item
 * position.
 */
public interface ContentActionListener {
    void onSecondaryAction();
    void onItemPrimaryAction(int pos);
    void onItemSecondaryAction(int pos);
    void onItemTertiaryAction(int pos);
    void onPrimaryAction();
    void onTertiaryAction();
}
