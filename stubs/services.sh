#!/usr/bin/env bash
# Local services for the job and its tests, on 127.0.0.1 only:
#   the config-server stand-in (python3 http.server over stubs/config, port 8090),
#   ZooKeeper (2181) and a Kafka 3.9.1 broker (9092) from Maven Central's jars,
#   redis-server as a one-node cluster with all slots (7000) and a standalone one (6379).
# Usage: bash stubs/services.sh start|stop
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
run=${SERVICES_DIR:-/tmp/agri-alarm-services}

wait_port() {
    for _ in $(seq 120); do
        (echo > "/dev/tcp/127.0.0.1/$1") 2>/dev/null && return 0
        sleep 0.5
    done
    echo "port $1 did not open" >&2; return 1
}

start_bg() { # name, command...
    local name=$1; shift
    nohup "$@" > "$run/$name.log" 2>&1 &
    echo $! > "$run/$name.pid"
}

stop() {
    for pid in "$run"/*.pid; do
        [ -f "$pid" ] && { kill "$(cat "$pid")" 2>/dev/null || true; rm -f "$pid"; }
    done
    sleep 2
}

start() {
    [ -d "$run" ] && stop
    rm -rf "$run"; mkdir -p "$run/lib"
    mvn -B -q -Dstyle.color=never -f "$here/broker/pom.xml" dependency:copy-dependencies -DoutputDirectory="$run/lib"

    start_bg config python3 -m http.server 8090 --bind 127.0.0.1 --directory "$here/config"

    printf 'dataDir=%s/zk\nclientPort=2181\nclientPortAddress=127.0.0.1\nadmin.enableServer=false\n' "$run" > "$run/zk.properties"
    start_bg zookeeper java -cp "$run/lib/*" org.apache.zookeeper.server.quorum.QuorumPeerMain "$run/zk.properties"
    wait_port 2181

    cat > "$run/server.properties" <<PROPS
broker.id=0
listeners=PLAINTEXT://127.0.0.1:9092
log.dirs=$run/kafka
zookeeper.connect=127.0.0.1:2181
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
PROPS
    start_bg kafka java -cp "$run/lib/*" kafka.Kafka "$run/server.properties"
    wait_port 9092

    start_bg redis-cluster redis-server --bind 127.0.0.1 --port 7000 --cluster-enabled yes --dir "$run" --cluster-config-file nodes-7000.conf --save ''
    start_bg redis redis-server --bind 127.0.0.1 --port 6379 --dir "$run" --save ''
    wait_port 7000; wait_port 6379; wait_port 8090
    redis-cli -p 7000 cluster addslotsrange 0 16383 > /dev/null
    until redis-cli -p 7000 cluster info | grep -q cluster_state:ok; do sleep 0.5; done

    for topic in PROTOCOL_MSG GENERAL_MSG; do
        java -cp "$run/lib/*" org.apache.kafka.tools.TopicCommand --bootstrap-server 127.0.0.1:9092 \
            --create --if-not-exists --topic "$topic" --partitions 1 --replication-factor 1 > /dev/null 2>&1
    done
    echo "services started; logs and pids in $run"
}

"$1"
