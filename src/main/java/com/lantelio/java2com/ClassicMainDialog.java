package com.lantelio.java2com;

/** Placeholder for the classic AWT window that `Main ""` opens, only so that Main compiles:
 *  it opens nothing yet. Issue 7 fills it in.
 */
class ClassicMainDialog {

  static void main(String[] args) {
  }
}
