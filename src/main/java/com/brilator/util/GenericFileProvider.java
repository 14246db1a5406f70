/*
 * Subclasses FileProvider unchanged, inheriting all its content-URI behaviour.
 */
package com.brilator.util;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
