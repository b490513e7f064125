-- A mail whose envelope sender is unknown to userattr is rejected at MAIL.
conn = mt.connect("inet:" .. port .. "@localhost")
if conn == nil then error("mt.connect() failed") end
if mt.negotiate(conn, nil, nil, nil) ~= nil then error("mt.negotiate() failed") end
if mt.conninfo(conn, "localhost", "127.0.0.1") ~= nil then error("mt.conninfo() failed") end
if mt.getreply(conn) ~= SMFIR_CONTINUE then error("connect not continued") end
mt.macro(conn, SMFIC_MAIL, "{mail_addr}", "nobody@unknown.example")
if mt.mailfrom(conn, "<nobody@unknown.example>") ~= nil then error("mt.mailfrom() failed") end
if mt.getreply(conn) ~= SMFIR_REJECT then error("unknown sender not rejected") end
mt.disconnect(conn)
