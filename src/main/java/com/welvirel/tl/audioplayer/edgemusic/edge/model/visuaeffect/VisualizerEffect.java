package com.welvirel.tl.audioplayer.edgemusic.edge.model.visuaeffect;

import android.support.v7.app.AppCompatActivity;

/**
 * The visual effects screen that the drawer opens (registered; nothing more yet).
 */
public class VisualizerEffect extends AppCompatActivity {
}
