/**
 * The holder that TranslationHelper's second constructor takes. Nothing reads a member of it.
 */
public class ResultHolder {
}
