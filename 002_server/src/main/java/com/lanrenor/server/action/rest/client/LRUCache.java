/*
 * A size-bounded least-recently-used map whose operations are serialized through one fair
 * read/write lock. Once full, the underlying LRUMap drops its least recently used entry to make
 * room for a new key. The methods put and get take the exclusive write lock, and size takes the
 * shared read lock.
 */
package com.lanrenor.server.action.rest.client;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.collections.map.LRUMap;

public class LRUCache
{
  /**
   * The true argument makes the lock fair, so waiting threads get it roughly in arrival order.
   */
  private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);
  private final Lock read = lock.readLock();
  private final Lock  write = lock.writeLock();
  static final int DEFAULT_SIZE = 10;
  private LRUMap cache = null;

  public LRUCache()
  {
	cache = new LRUMap(DEFAULT_SIZE);
  }

  public LRUCache(int maxCacheSize)
  {
    cache = new LRUMap(maxCacheSize);
  }

  public int getMaxSize()
  {
    return cache.maxSize();
  }

  public void put(Object key, Object value)
  {
	try
	{
      write.lock(); 
      cache.put(key, value);
    }
	finally
	{
		write.unlock();
	}
  }

  public int size()
  {
	try
	{
	  read.lock();
	  return cache.size();
	}
	finally
	{
	  read.unlock();
	}
  }

  /**
   * Takes the write lock, like put: an LRU lookup also reorders entries to mark recent use.
   */
  public Object get(Object key)
  {
    try
    {
      write.lock();
      return cache.get(key);
    }
    finally
    {
      write.unlock();
    }
  }
}
