package com.mirafen;

/** 
* Marker interface with no members.
*/
public interface Marker {
}
