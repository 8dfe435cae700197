package com.mirafen.ss;

/** A colour as hue, luminance and saturation, each on a 0..255 scale. */
class HlsColor
{
    double dHue;
    double dLuminance;
    double dSaturation;
}
