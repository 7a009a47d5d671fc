/*
 * Subclasses MaterialRippleLayout with only the context constructor and adds no behaviour of its
 * own.
 */
package com.velbetia.ecgnow.Utile;

import android.content.Context;

import com.balysv.materialripple.MaterialRippleLayout;

/**
 * The ripple wrapper; its static on(view) builder comes from MaterialRippleLayout.
 */
public class TouchMaterialRippleLayout extends MaterialRippleLayout {

    public TouchMaterialRippleLayout(Context context) {
        super(context);
    }
}
