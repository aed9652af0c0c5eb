package app.ui.theme;

import com.google.android.material.R;

import com.google.android.material.color.MaterialColors;

import com.google.android.material.theme.overlay.MaterialThemeOverlay;

import com.google.android.material.resources.MaterialResources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.internal.ThemeEnforcement;

/**
 * Check box that can tint its button with colors resolved from the current theme.
 */
public class ThemeTintCheckBox extends AppCompatCheckBox {
    private static final int defStyleRes = R.style.Widget_MaterialComponents_CompoundButton_CheckBox;
    // enabled+checked, enabled+unchecked, disabled+checked, disabled+unchecked
    private static final int[][] themeTintStates = {new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked}, new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked}, new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked}};
    private ColorStateList materialTintList;
    private boolean useMaterialThemeColors;

    public ThemeTintCheckBox(Context context, AttributeSet attrs) {
        // The two-argument form uses the theme's checkboxStyle attribute as the default style.
        this(context, attrs, R.attr.checkboxStyle);
    }

    public ThemeTintCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, defStyleRes), attrs, defStyleAttr);

        // Attributes are read through getContext(), the context handed to super, and not through
        // the constructor argument. Whatever MaterialThemeOverlay.wrap returns is therefore the context
        // whose theme is consulted here.
        Context themedContext = getContext();
        TypedArray a = ThemeEnforcement.obtainStyledAttributes(
                themedContext, attrs, R.styleable.MaterialCheckBox, defStyleAttr, defStyleRes);
        // The tint attribute is applied only when the layout sets it.
        if (a.hasValue(R.styleable.MaterialCheckBox_buttonTint)) {
            CompoundButtonCompat.setButtonTintList(
                    this,
                    MaterialResources.getColorStateList(
                            themedContext, a, R.styleable.MaterialCheckBox_buttonTint));
        }
        // The flag is only stored here. The theme-colour tint itself is applied later, in
        // onAttachedToWindow.
        this.useMaterialThemeColors = a.getBoolean(R.styleable.MaterialCheckBox_useMaterialThemeColors, false);
        // Must stay after the last read from a.
        a.recycle();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Skipped when CompoundButtonCompat.getButtonTintList(this) returns non-null, so anything it reports is left in place.
        if (this.useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        if (useMaterialThemeColors) {
            CompoundButtonCompat.setButtonTintList(this, getMaterialThemeColorsTintList());
        } else {
            CompoundButtonCompat.setButtonTintList(this, null);
        }
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        // Built once and cached. Theme colours are resolved on the first call only, so a later
        // theme change does not rebuild the list.
        if (this.materialTintList == null) {
            int materialColorPrimary = MaterialColors.getColor(this, R.attr.colorPrimary);
            int materialColorOnSurface = MaterialColors.getColor(this, R.attr.colorOnSurface);
            int materialColorSurface = MaterialColors.getColor(this, R.attr.colorSurface);
            // Colours must keep the same order as the rows of themeTintStates, because
            // ColorStateList uses the colour of the first row that matches. Checked and enabled
            // layers primary over surface at 1.0. Unchecked and enabled layers onSurface at 0.54.
            // Both disabled rows use onSurface at 0.38.
            this.materialTintList = new ColorStateList(themeTintStates, new int[]{MaterialColors.layer(materialColorSurface, materialColorPrimary, 1.0f), MaterialColors.layer(materialColorSurface, materialColorOnSurface, 0.54f), MaterialColors.layer(materialColorSurface, materialColorOnSurface, 0.38f), MaterialColors.layer(materialColorSurface, materialColorOnSurface, 0.38f)});
        }
        return this.materialTintList;
    }
}
