package com.mirafen.ss;

/**
 * One node in a linked list of DS entries.
 */
class ListNode
{
   /**
    * Each node gets its own new DS. A null next marks the end of the list.
    */
   com.mirafen.util.DS data = new com.mirafen.util.DS();
   int index;
   ListNode next;
}
