/*
 * Bounded byte pipe made of two equal-size arrays guarded by one lock. Writers fill A first and
 * spill into B. Readers drain A, and when A empties while B still holds data, the arrays swap so B
 * becomes the read array. One condition wakes both sides, and close() makes writes return -1 and
 * lets reads return -1 once A is empty.
 */
package appnet.hstp.engine;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class StreamBuffer {

	/**
	 * Per array, head is the next byte to read, offset the next byte to write, size the unread
	 * count, and remains the free space after offset.
	 */
	private byte[] _bufferA;
	private int    _headA;
	private int    _offsetA;
	private int    _sizeA;
	private int    _remainsA;

	private byte[] _bufferB;
	private int    _headB;
	private int    _offsetB;
	private int    _sizeB;
	private int    _remainsB;

	private final int _capacity;
	private final ReentrantLock _lock;
	private final Condition     _cond;

	public boolean isClosed()
	{
		return _closed;
	}

	private boolean _closed = false;

	public void close()
	{
		_lock.lock();
		_closed = true;
		_cond.signal();
		_lock.unlock();
	}

	public StreamBuffer(int capacity)
	{
		_bufferA = new byte[capacity];
		_bufferB = new byte[capacity];
		_remainsA = _remainsB = capacity;
		_capacity = capacity;

		_lock = new ReentrantLock();
		_cond = _lock.newCondition();
	}

	/**
	 * Returns how many bytes were taken, which can be less than length when both arrays fill, or
	 * -1 once closed. With capacity 10, 8 free in A and 10 in B, a write of 15 puts 8 in A and 7
	 * in B and returns 15.
	 */
	public int write(byte[] data, int offset, int length)
	{
		int c = 0;

		_lock.lock();		

		if (_closed)
		{
			_lock.unlock();
			return -1;
		}

		try
		{
			// Waits once, for up to 15 s, when B is full and goes on either way, so the call can
			// return 0 if no reader freed space.
			if (_remainsB == 0)
				_cond.await(15,TimeUnit.SECONDS);
						
			if (_remainsA >= length)
			{
				System.arraycopy(data, offset, _bufferA, _offsetA, length);
				_sizeA += length;
				_offsetA += length;
				_remainsA -= length;
				_cond.signal();
				return length;
			}

			if (_remainsA > 0)
			{
				System.arraycopy(data, offset, _bufferA, _offsetA, _remainsA);
				c = _remainsA;
				length -= _remainsA;
				offset += _remainsA;

				_sizeA += _remainsA;
				_offsetA = _capacity;
				_remainsA = 0;
			}

			if (_remainsB > length)
			{
				System.arraycopy(data, offset, _bufferB, _offsetB, length);
				c += length;

				_sizeB += length;
				_offsetB += length;
				_remainsB -= length;
			}
			else
			if (_remainsB > 0)
			{
				System.arraycopy(data, offset, _bufferB, _offsetB, _remainsB);
				c += _remainsB;

				_sizeB += _remainsB;
				_offsetB = _capacity;
				_remainsB = 0;
			}

			if (_sizeA > 0)	_cond.signal();
		}
		catch(InterruptedException e)
		{
			Thread.currentThread().interrupt(); // kept for the caller
		}
		finally
		{
			_lock.unlock();
		}

		return c;
	}


	/**
	 * Returns the bytes copied, up to length, or -1 when the buffer is closed and empty or the
	 * 3000 s wait times out.
	 */
	public int read(byte[] buffer, int offset, int length)
	{
		int c = 0;

		_lock.lock();		

		try
		{			
			if (_sizeA == 0)
			{
				if (_closed)
					return -1;

				if (!_cond.await(3000,TimeUnit.SECONDS))
					return -1;
			}

			// The strict > sends an exact fit of length bytes to the drain path, which also resets
			// A.
			if (_sizeA > length)
			{
				System.arraycopy(_bufferA, _headA, buffer, offset, length);

				_sizeA -= length;
				_headA += length;
				_cond.signal();
				return length;
			}

			if (_sizeA>0)
			{
				System.arraycopy(_bufferA, _headA, buffer, offset, _sizeA);
				c = _sizeA;
				length -= _sizeA;
				offset += _sizeA;

				_offsetA = 0;
				_sizeA = 0;
				_headA=0;
				_remainsA=_capacity;

				// With A holding 4, B holding 6 and length 7, the read copies 4 from A and 3 from
				// B, and the swap leaves A with head 3 and size 3.
				if (_sizeB > length)
				{
					if(length>0)
					{
						System.arraycopy(_bufferB, _headB, buffer, offset, length);
						c += length;
						_sizeB -= length;
						_headB += length;
					}

					// buffer B still holds data: it becomes the read buffer
					byte[] tempbuffer=_bufferA;
					_bufferA=_bufferB;
					_headA=_headB;
					_offsetA=_offsetB;
					_remainsA=_remainsB;
					_sizeA=_sizeB;

					_bufferB=tempbuffer;						
					_headB=0;
					_offsetB=0;
					_remainsB=_capacity;
					_sizeB=0;
				}
				else
				if (_sizeB > 0)
				{
					System.arraycopy(_bufferB, _headB, buffer, offset, _sizeB);
					c += _sizeB;
					_offsetB = 0;
					_sizeB = 0;
					_headB=0;
					_remainsB=_capacity;
				}
			}

			if (_remainsB>0)
				_cond.signal();
		}
		catch(InterruptedException e)
		{
			Thread.currentThread().interrupt(); // kept for the caller
		}
		finally
		{
			_lock.unlock();
		}
		
		return c;
	}
}
