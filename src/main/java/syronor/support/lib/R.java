package syronor.support.lib;

public final class R {
}
