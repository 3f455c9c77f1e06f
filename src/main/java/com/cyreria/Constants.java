package com.cyreria;

/**
 * The texts' index names, shared by every class of the wrapper.
 */
public interface Constants extends Texts {
}
