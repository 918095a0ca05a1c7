package com.appyet.view.observablescrollview;

/** Direction of the last touch scroll: UP when the finger moved up (content scrolled on). */
public enum ScrollState { STOP, UP, DOWN }
