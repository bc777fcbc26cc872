package pool

import app.constraint.solver.SolverRow

/**
 * This class allows the reuse of objects in order to avoid using the
 * garbage collector. You can have multiple pools for different object types
 * or you can have a general purpose pool.
 */
public class ObjectPool {

  /**
   * Slots 0 until size hold pooled instances; slots at or above size are null.
   */
  val instanceArray: Array<Any?>

  public constructor(maxPoolSize: Int) {
    if (maxPoolSize <= 0) {
      throw IllegalArgumentException("The max pool size must be > 0")
    }
    instanceArray = arrayOfNulls(maxPoolSize)
  }

  public constructor() {
    instanceArray = arrayOfNulls(256)
  }

  /**
   * Returns an instance from the pool if one is available, null
   * otherwise.
   *
   * @return a reusable instance or null
   */
  public fun acquire(): Any? {
    if (size > 0) {
      // Last in, first out: the most recently released instance is returned first.
      val invalidatedIdx = --size
      val result = instanceArray[invalidatedIdx]

      // Set the pooled item to null when acquired,
      // so that it's easier to GC a pool with dangling references.
      instanceArray[invalidatedIdx] = null
      return result
    }
    return null
  }

  /**
   * Adds an instance to the pool if possible.
   *
   * @return true if the pool accepted the instance
   */
  public  fun release(instance: Any): Boolean {
    // The duplicate check compares identity, not equals, and costs one pass over the pooled slots
    // per release.
    for (i in 0 until size) {
      // Throws an exception if the instance was previously added to the pool. This is a serious bug and
      // pooling functionality is not guaranteed for this instance.
      if (instanceArray[i] === instance) {
        throw IllegalStateException("Already in the pool!")
      }
    }
    // When the pool is full the instance is not kept, and the caller still owns it.
    if (size < instanceArray.size) {
      instanceArray[size] = instance
      size++
      return true
    }
    return false
  }

  var size = 0

  // Adds a row to the pool if there is room, without checking for duplicates.
  fun recycle(instance: SolverRow?) {
    // A full pool drops the row without any signal.
    if (size < instanceArray.size) {
      instanceArray[size] = instance
      size++
    }
  }
}
