/*
 * Thread-safe integer counter: an AtomicInteger that adds no members of its own.
 */
package com.talnolio.javarebel;

import java.util.concurrent.atomic.AtomicInteger;

public class IdGenerator extends AtomicInteger
{
}
