/*
 * Base for callbacks that receive the text a user confirmed in an input dialog, together with the
 * menu that started it.
 */
package com.fc2.web.kyomoniex;

abstract class InputResultHandler {
  final OptionMenu menu;

  InputResultHandler(OptionMenu menu) {
    this.menu = menu;
  }

  abstract void handleInput(String input);
}
