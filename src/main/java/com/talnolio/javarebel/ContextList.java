package com.talnolio.javarebel;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Thread-safe list: it is changed outside locks and iterated by other threads.
 */
class ContextList extends CopyOnWriteArrayList {
}
