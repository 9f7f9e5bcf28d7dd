/*
 * Stand-in for the billing service's client (the real one asks an operator's payment server, which
 * can't be had here). It answers every purchase as unpaid: the bonus screen takes its failure
 * branch and nothing is bought. No setting or start makes it answer paid.
 */
final class ServerVerifier
{
    /**
     * Reports the purchase as not paid (bonus screen state 2).
     */
    static void startVerify(int item)
    {
        GameCanvas.stageStep = 2;
    }
}
