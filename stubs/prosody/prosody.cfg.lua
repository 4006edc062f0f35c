-- Stand-in for the production XMPP server: Debian's prosody on 127.0.0.1:5222, domain localhost,
-- in-band registration, vcard and MUC on conference.localhost, no TLS. Started by server.sh.
run_as_root = true
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = true
authentication = "internal_hashed"
storage = "internal"
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster"; "saslauth"; "disco"; "vcard"; "register"; "ping" }
modules_disabled = { "s2s"; "offline" }
data_path = os.getenv("PROSODY_DIR") .. "/data"
pidfile = os.getenv("PROSODY_DIR") .. "/prosody.pid"
log = { info = os.getenv("PROSODY_DIR") .. "/prosody.log" }
VirtualHost "localhost"
Component "conference.localhost" "muc"
    restrict_room_creation = false
