/*
 * Shows a read-only, scrollable list of costumes built entirely in code from a bundled JSON asset.
 * onCreate creates the vertical root layout inside a ScrollView before anything else, because
 * title and label append their views to root. render then reads
 * "avatar_costumes/costumes-mobile.json", adds one bordered card per entry of its "costumes" array
 * and ends with a note, with rarityColor choosing each card's border and rarity text color.
 */
package com.seltavia.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CostumeCatalogActivity extends Activity {
    /**
     * Container that the headers, cards and messages are appended to, in call order.
     */
    private LinearLayout root;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        ScrollView scroll = new ScrollView(this);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(28, 28, 28, 42);
        root.setBackgroundColor(NeonPalette.BG);
        scroll.addView(root);
        setContentView(scroll);
        title("COLLECTION COSTUMES");
        label("13 concepts de tenue · six pièces mélangeables", 14, Color.LTGRAY);
        label("Les droits de déblocage et l’équipement restent contrôlés par le serveur. Cette liste locale ne confirme pas la possession d’un costume.", 13, Color.LTGRAY);
        render();
    }

    private void title(String text) { TextView v = label(text, 26, Color.WHITE); v.setTypeface(Typeface.DEFAULT_BOLD); v.setGravity(Gravity.CENTER); }
    /**
     * Creates, styles and appends a text view to root, returning it so callers such as title can
     * restyle it; size is in sp and padding in pixels.
     */
    private TextView label(String text, int size, int color) { TextView v = new TextView(this); v.setText(text); v.setTextSize(size); v.setTextColor(color); v.setPadding(10, 12, 10, 12); root.addView(v); return v; }

    /**
     * Substring tests run in order and the first hit wins, so "Épique" matches "pique" and gets
     * purple, while an empty or unmatched rarity, which is what optString yields for a missing
     * field, falls through to green.
     */
    private int rarityColor(String rarity) {
        if (rarity.contains("Supr")) return Color.rgb(255,70,70);
        if (rarity.contains("genda")) return Color.rgb(255,190,40);
        if (rarity.contains("pique")) return Color.rgb(190,90,255);
        if (rarity.contains("Rare")) return Color.rgb(65,170,255);
        if (rarity.contains("Halloween")) return Color.rgb(255,120,25);
        if (rarity.contains("cial")) return Color.rgb(80,235,210);
        return Color.rgb(140,190,120);
    }

    private void render() {
        // The whole asset is buffered into memory and decoded as UTF-8 before parsing; a missing
        // file, bad JSON or an absent "costumes" array jumps to the catch, which appends a red
        // error label after any cards already added.
        try (InputStream in = getAssets().open("avatar_costumes/costumes-mobile.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192]; int read;
            while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
            JSONArray costumes = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8)).getJSONArray("costumes");
            for (int i = 0; i < costumes.length(); i++) {
                JSONObject costume = costumes.getJSONObject(i);
                String name = costume.optString("name"), rarity = costume.optString("rarity");
                LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(22,20,22,20);
                GradientDrawable bg = new GradientDrawable(); bg.setColor(NeonPalette.SURFACE); bg.setCornerRadius(28); bg.setStroke(3, rarityColor(rarity)); card.setBackground(bg);
                TextView n = new TextView(this); n.setText(name); n.setTextSize(19); n.setTextColor(Color.WHITE); n.setTypeface(Typeface.DEFAULT_BOLD); card.addView(n);
                TextView r = new TextView(this); r.setText(rarity + "  ·  6 pièces · mélangeable"); r.setTextSize(14); r.setTextColor(rarityColor(rarity)); card.addView(r);
                // A missing "unlock" object and a missing "type" both display "catalogue".
                JSONObject unlock = costume.optJSONObject("unlock");
                TextView u = new TextView(this); u.setText("Condition indicative : " + (unlock == null ? "catalogue" : unlock.optString("type", "catalogue")) + " · possession à vérifier sur le compte"); u.setTextSize(13); u.setTextColor(Color.LTGRAY); card.addView(u);
                // Each card fills the width and wraps its height.
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); p.setMargins(0,8,0,8); root.addView(card,p);
            }
            label("Un GLB complet contient les six pièces de base. Les 13 concepts réutilisent ce modèle avec des couleurs/effets; la liaison du rendu aux pièces réellement équipées reste à faire.", 13, Color.LTGRAY);
        } catch (Exception error) { label("Catalogue indisponible : " + error.getMessage(), 14, Color.RED); }
    }
}
