/*
 * Detail screen whose whole behaviour is inherited from BaseDetailActivity_V2.
 */
package com.sylerel.medical.app.ui.detailscreen;

public class DetailActivity extends BaseDetailActivity_V2 {
}
