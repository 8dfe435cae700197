package com.mirafen.ss;

public class Formula
{
}
