package com.mirafen.mvc;

public abstract class PanelLayout {
}
