/*
 * Declares a Handler subclass that adds no behavior of its own.
 */
package com.brilator.mdt.util;

import android.os.Handler;

public class MyHandler extends Handler
{
}
