package com.mirafen.mvc;

/**
 * The controller of a container view, such as the sheet view; the view holds it and hands it the
 * mouse and keyboard input that its adapter receives.
 */
public abstract class ViewController extends BaseController {

	protected ViewController(ContainerView view) {
		super(view);
	}
}
