package NortaZo.TelteNo.mib;

/**
 * Base for visitors that handle only some node kinds.
 */
public abstract class AbstractMibVisitor implements MibVisitor {
}
