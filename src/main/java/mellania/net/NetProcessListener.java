/*
 * Callback contract for a network job: progress steps, then either success or a failure reason.
 */
package mellania.net;

public interface NetProcessListener
{
	public void onStep(String step);
	public void onSuccess();
	public void onFailure(String reason);
}
