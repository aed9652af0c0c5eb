package app.ui.theme;

import res.MaterialAttrs;
import res.MaterialStyles;
import res.MaterialStyleables;

import colors.ThemeAttributes;

import overlay.ThemeOverlays;

import resources.ColorStateLists;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.v_2;
import androidx.core.widget.c_2;

import com.google.android.material.internal.k_2;

/**
 * Check box that can tint its button with colors resolved from the current theme.
 */
public class ThemeTintCheckBox extends v_2 {
    private static final int defStyleRes = MaterialStyles.checkBoxDefaultStyle;
    // enabled+checked, enabled+unchecked, disabled+checked, disabled+unchecked
    private static final int[][] themeTintStates = {new int[]{16842910, 16842912}, new int[]{16842910, -16842912}, new int[]{-16842910, 16842912}, new int[]{-16842910, -16842912}};
    private ColorStateList materialTintList;
    private boolean useMaterialThemeColors;

    public ThemeTintCheckBox(Context context, AttributeSet attrs) {
        // The two-argument form uses the theme's checkboxStyle attribute as the default style.
        this(context, attrs, MaterialAttrs.checkboxStyle);
    }

    public ThemeTintCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(ThemeOverlays.wrap(context, attrs, defStyleAttr, defStyleRes), attrs, defStyleAttr);

        // Attributes are read through getContext(), the context handed to super, and not through
        // the constructor argument. Whatever ThemeOverlays.wrap returns is therefore the context
        // whose theme is consulted here.
        Context context2 = getContext();
        TypedArray a = k_2.i(
                context2, attrs, MaterialStyleables.CheckBox, defStyleAttr, defStyleRes);
        // The tint attribute is applied only when the layout sets it.
        if (a.hasValue(MaterialStyleables.CheckBox_tint)) {
            c_2.d(
                    this,
                    ColorStateLists.getColorStateList(
                            context2, a, MaterialStyleables.CheckBox_tint));
        }
        // The flag is only stored here. The theme-colour tint itself is applied later, in
        // onAttachedToWindow.
        this.useMaterialThemeColors = a.getBoolean(MaterialStyleables.CheckBox_useMaterialThemeColors, false);
        // Must stay after the last read from a.
        a.recycle();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Skipped when c_2.b(this) returns non-null, so anything it reports is left in place.
        if (this.useMaterialThemeColors && c_2.b(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        if (useMaterialThemeColors) {
            c_2.d(this, getMaterialThemeColorsTintList());
        } else {
            c_2.d(this, null);
        }
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        // Built once and cached. Theme colours are resolved on the first call only, so a later
        // theme change does not rebuild the list.
        if (this.materialTintList == null) {
            int materialColorPrimary = ThemeAttributes.getColor(this, MaterialAttrs.colorPrimary);
            int materialColorControlNormal = ThemeAttributes.getColor(this, MaterialAttrs.colorControlNormal);
            int materialColorSurface = ThemeAttributes.getColor(this, MaterialAttrs.colorSurface);
            int[][] states = themeTintStates;
            // Colours must keep the same order as the rows of themeTintStates, because
            // ColorStateList uses the colour of the first row that matches. Checked and enabled
            // layers primary over surface at 1.0. Unchecked and enabled layers controlNormal at
            // 0.54. Both disabled rows use controlNormal at 0.38.
            this.materialTintList = new ColorStateList(states, new int[]{ThemeAttributes.layer(materialColorSurface, materialColorPrimary, 1.0f), ThemeAttributes.layer(materialColorSurface, materialColorControlNormal, 0.54f), ThemeAttributes.layer(materialColorSurface, materialColorControlNormal, 0.38f), ThemeAttributes.layer(materialColorSurface, materialColorControlNormal, 0.38f)});
        }
        return this.materialTintList;
    }
}
