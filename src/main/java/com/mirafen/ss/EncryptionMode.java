package com.mirafen.ss;

/** How the open password of a saved file is used; AUTO lets the file format decide. */
public enum EncryptionMode
{
    AUTO
}
