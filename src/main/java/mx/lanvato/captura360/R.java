package mx.lanvato.captura360;

public final class R {
  private R() {}
}
