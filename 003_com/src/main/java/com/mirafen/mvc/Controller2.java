package com.mirafen.mvc;

public abstract class Controller2 {
}
