/*
 * Checked exception that carries only a message, with no cause and no extra state.
 */
package im.moster.error;

class MosterLocationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public MosterLocationException(String message)
	{
		super(message);
	}
}
